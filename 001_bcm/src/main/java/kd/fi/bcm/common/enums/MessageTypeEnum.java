/*
 * Maps each message channel to a one-character string code, with a lookup from code back to
 * constant.
 */
package kd.fi.bcm.common.enums;

import java.util.Arrays;

/**
 * 消息类型
 */
public enum MessageTypeEnum
{
	/** 消息类型-云之家短消息 */
	MSG_YZJ ("0"),
	/** 消息类型-短消息 */
	MSG_SHORT ("1"),
	/** 消息类型-邮件 */
	MSG_EMAIL ("2"),
	/** 消息类型-微信 */
	MSG_WX ("3"),
	/** 消息类型-系统 */
	MSG_SYS ("4");

	private String messagetype ;
	
	MessageTypeEnum(String messagetype){
		this.messagetype = messagetype;
	}

	public String getMessagetype() {
		return this.messagetype;
	}

	/**
	 * Returns null when no code matches, including for a null argument, since each test calls
	 * equals on the constant's code.
	 */
	public static MessageTypeEnum searchByType(String messagetype ) {
		return Arrays.stream(MessageTypeEnum.values()).filter(p->p.getMessagetype().equals(messagetype))
				.findFirst().orElse(null);
	}
}
