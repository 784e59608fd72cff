package com.talvazo.usblib.message;

import java.nio.ByteBuffer;

public class UsbMessage  {

    public byte[] payload;

    public final byte command;

    public byte length;

    public byte checksum;
    /**
     * header buffer: <0xBE><tag><command><length><payload>
     * checksum is the inverted byte sum of this buffer
     */
    public final ByteBuffer buffer;

    public UsbMessage(byte tag, byte command, byte[] payload) {
        this.length=0;
        this.command = command;
        if(payload!=null) {
            this.length = (byte)payload.length;
        }
        // Sized to exactly header plus payload, so the checksum covers no spare bytes. The length
        // byte is unsigned, so payloads of 128 to 255 bytes fit.
        buffer = ByteBuffer.allocate((length & 0xff)+4);
        buffer.put((byte) 0xBE);
        buffer.put(tag);
        buffer.put(command);
        buffer.put(length);
        if (payload != null&&payload.length>0) {
            buffer.put(payload);
        }
    }

    /**
     * 消息转字节数组
     */
    public final byte[] toBytes(){
        int payloadLength = payload!=null?payload.length:0;
        byte[] buf = null;//转换字节
        if(buffer!=null){
            buf = buffer.array();
        }
        if(buffer!=null){
            byte sum = 0;
            byte[] data = buffer.array();
            for (int i = 0; i < data.length; i++) {
                sum += data[i];
            }
            // E.g. bytes BE 01 02 00 sum to C1 as a byte, giving checksum 3E.
            checksum =(byte) ~sum;
        }else {
            checksum = 0 ;
        }
        ByteBuffer allocate = ByteBuffer.allocate(buf.length + 1 + payloadLength);
        allocate.put(buf);
        allocate.put(checksum);
        // The constructor never sets this field, so a payload follows the checksum only if
        // assigned.
        if(payload!=null){
            allocate.put(payload);
        }
        return allocate.array();
    }

}
