/*
 * Frames requests and parses responses for a binary protocol. buildRequest merges shared SDK
 * header fields with per-call parameters into JSON and passes the UTF-8 bytes to transform for
 * encoding; packPacket then puts a 64-byte big-endian header in front of the result. unpackPacket
 * reads a response header with a different layout and gunzips the body when the type is 1. Most
 * failures are printed and swallowed, so callers receive partial packets or unencoded bytes rather
 * than exceptions.
 */
package com.baidu.appx.download;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据包处理工具类
 */
public final class PacketCodec {

    /**
     * 构建数据包(包头 + 包体)
     * 
     * @param body 包体有效数据
     * @param type 包体有效数据类型
     * @param action 请求的 action
     * @param session 会话
     * @return 数据包, 包头或包体为空时返回 null
     */
    public static byte[] packPacket(byte[] body, byte type, int action, String session) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // Header layout, big-endian: version short 1, type byte, action short, body length
            // int, 32-byte session, 23 zero bytes, for 2+1+2+4+32+23 = 64 bytes.
            dos.writeShort(1);
            dos.writeByte(type);
            // writeShort keeps only the low 16 bits of action.
            dos.writeShort(action);
            dos.writeInt(body.length);
            if (session == null) {
                // A null session becomes 32 ASCII digits, which fill the session slot exactly.
                session = "00000000000000000000000000000000";
            }
            dos.write(session.getBytes("utf-8"));
            // Shorter sessions are zero-padded to 32 bytes; a session longer than 32 UTF-8 bytes
            // is written whole and lengthens the header.
            int padding = 32 - session.getBytes("utf-8").length;
            if (padding > 0) {
                dos.write(new byte[padding]);
            }
            dos.write(new byte[23]);
            dos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        byte[] head = baos.toByteArray();

        byte[] packet = null;
        if (head != null && body != null) {
            int size = head.length + body.length;
            ByteArrayBuffer bab = new ByteArrayBuffer(size);
            bab.append(head, 0, head.length);
            bab.append(body, 0, body.length);
            packet = bab.toByteArray();
        }
        return packet;
    }

    /**
     * 解包
     * 
     * @param data 原始数据
     * @return 数据包
     */
    public static Packet unpackPacket(byte[] data) {
        // Null or empty input returns null. The response header is type byte, action short, body
        // length int, status int and 21 reserved bytes (32 bytes in total), with no version or
        // session field.
        if (data != null && data.length > 0) {
            Packet packet = new Packet();
            packet.header = new PacketHeader();
            DataInputStream dis = null;
            try {
                dis = new DataInputStream(new ByteArrayInputStream(data));
                packet.header.type = dis.readByte();
                packet.header.action = dis.readShort();
                packet.header.bodyLength = dis.readInt();
                packet.header.status = dis.readInt();
                dis.read(packet.header.reserved);
                // The body length comes from the bytes remaining, not from header.bodyLength.
                byte[] body = new byte[dis.available()];
                // If nothing follows the header, body stays null.
                if (dis.read(body) > 0) {
                    byte type = packet.header.type;
                    if (body.length > 0) {
                        switch (type) {
                            case 1:
                                body = GzipUtil.decompress(body);
                                break;
                            default:
                                break;
                        }

                    }
                    packet.body = body;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return packet;
        }
        return null;
    }

    /**
     * Serialized SDK header, built on the first buildRequest and reused for every later request in
     * the process.
     */
    private static String cachedJson;

    /**
     * 请求包体
     * 
     * @param context 上下文
     * @param requestParams 特殊的请求值
     * @param encryptionType 加密
     * @return 最终发出去的请求
     */
    public static byte[] buildRequest(Context context, HashMap<String, Object> requestParams, byte encryptionType)
            throws JSONException, UnsupportedEncodingException {
        if (cachedJson == null) {
            RequestParams buildHeader = ServiceManager.getSdkConfig().buildHeader(context);
            try {
                cachedJson = ConfigSerializer.serialize(buildHeader);
            } catch (Exception e) {
                e.printStackTrace();
                throw new JSONException(e.getMessage());
            }
        }
        // A fresh JSONObject is parsed from the cached string for each call, so the per-request
        // puts never change the cache.
        JSONObject json = new JSONObject(cachedJson);
        if (requestParams != null) {
            // Request parameters overwrite header keys with the same name; a value that put
            // rejects is skipped on its own without dropping the others.
            for (Map.Entry<String, Object> entry : requestParams.entrySet()) {
                try {
                    json.put(entry.getKey(), entry.getValue());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        SdkConfig config = ServiceManager.getSdkConfig();
        byte[] bytes = json.toString().getBytes("utf-8");
        // The DES key is the UTF-8 bytes of the configured key string; the public key is used only
        // by type 4.
        byte[] body = transform(bytes, config.getDesKey(context).getBytes("utf-8"), config.getPublicKey(context),
                encryptionType);
        return body;
    }

    /**
     * 根据加密类型转换
     * 
     * @param bytesFrom 原始数据
     * @param desKey 密钥
     * @param publicKey 公钥
     * @param encryptionType 加密方式
     * @return 转换后的数据
     */
    private static byte[] transform(byte[] bytesFrom, byte[] desKey, String publicKey, int encryptionType) {
        // Types 1 to 4 select gzip, DES plus Base64, gzip plus DES, or RSA; any other type, and
        // any encoder that throws, returns the input bytes unchanged. Only type 2 produces Base64
        // text.
        byte[] result = bytesFrom;
        switch (encryptionType) {
            case 1:// json + gzip
                try {
                    result = GzipUtil.compress(bytesFrom);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 2:// json + des
                try {
                    result = Base64Util.encode(DesUtil.encrypt(bytesFrom, desKey)).getBytes();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:// json + gzip + des
                try {
                    result = DesUtil.encrypt(GzipUtil.compress(bytesFrom), desKey);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case 4:// json + rsa
                try {
                    result = RsaUtil.rsaEncrypt(bytesFrom, publicKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return result;
    }

    /**
     * 数据包头
     */
    public static final class PacketHeader {
        /**
         * 请求的 action
         */
        public short action;
        /**
         * 载荷长度
         */
        public int bodyLength;
        /**
         * 响应状态
         */
        public int status;
        /**
         * 载荷类型
         */
        public byte type;
        /**
         * 保留
         */
        public byte[] reserved = new byte[21];
    }

    /**
     * 自定义协议包体
     */
    public static final class Packet {
        /**
         * 包头
         */
        public PacketHeader header;

        /**
         * 包体
         */
        public byte[] body;
    }

}
