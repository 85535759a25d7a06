/*
 * Reads a reply with DataInputStream in the order of the class comment; each readUTF string
 * carries a two-byte length prefix in modified UTF-8.
 */
package com.syvinex.sdk.offlinegame.util;

import com.syvinex.sdk.offlinegame.Syvinex;
import com.syvinex.sdk.offlinegame.model.ConfigResponse;
import com.syvinex.sdk.offlinegame.model.ResponseEnvelope;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 解析服务器响应: 消息类型 (UTF), 状态 (byte); 初始化响应接着是用户id (UTF), 默认SIM卡类型, 是否显示充值结果,
 * 游戏中心标记 (各一个 byte), 屏蔽的支付方式 (UTF, '#' 分隔)
 */
public class ResponseParser {

    public static ResponseEnvelope parse(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        String type = in.readUTF();
        // Too few bytes makes any read throw EOFException, which callers see as IOException.
        byte status = in.readByte();
        ConfigResponse body = null;
        // Only an init reply has a body; other types leave it null and ignore any remaining bytes.
        if (Syvinex.MSG_TYPE_INIT.equals(type)) {
            body = new ConfigResponse(in.readUTF(), in.readByte(), in.readByte(), in.readByte(), in.readUTF());
        }
        return new ResponseEnvelope(type, status, body);
    }
}
