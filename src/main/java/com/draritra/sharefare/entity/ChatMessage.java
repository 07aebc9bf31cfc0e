package com.draritra.sharefare.entity;

/**
 * One line of a chat: its text and whether it came in (ChatUtil.IN) or went out (ChatUtil.OUT).
 */
public class ChatMessage {

	private String content;
	private String inOut;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getInOut() {
		return inOut;
	}

	public void setInOut(String inOut) {
		this.inOut = inOut;
	}
}
