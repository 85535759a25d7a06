/*
 * Immutable result of ResponseParser: the message type, a signed status byte, and a body that is a
 * ConfigResponse for init replies and null otherwise.
 */
package com.syvinex.sdk.offlinegame.model;

/**
 * 服务器响应: 消息类型, 状态, 内容 (初始化时为 {@link ConfigResponse})
 */
public class ResponseEnvelope {

    private final String type;
    private final byte status;
    private final Object body;

    public ResponseEnvelope(String type, byte status, Object body) {
        this.type = type;
        this.status = status;
        this.body = body;
    }

    public byte getStatus() {
        return status;
    }

    public Object getBody() {
        return body;
    }

    @Override
    public String toString() {
        return String.format("type: %s, status: %s, body: %s", type, status, body);
    }
}
