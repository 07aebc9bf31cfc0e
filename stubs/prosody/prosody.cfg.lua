-- Prosody (Debian's package) as ShareFare's chat server on this machine: plain login without
-- TLS on 127.0.0.1:5222, so that Smack 3.2.1 gets in; data in a scratch folder.
run_as_root = true
certificates = "/tmp/sharefare"
data_path = "/tmp/sharefare/prosody-data"
log = { info = "/tmp/sharefare/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster"; "saslauth"; "disco" }
modules_disabled = { "s2s"; "tls" }
authentication = "internal_plain"
allow_unencrypted_plain_auth = true
c2s_require_encryption = false

VirtualHost "xmpp-host.example"
