package com.alc5683_fwdl_aar3.alc5683_fwdl_aar3;

import android.hardware.usb.UsbDeviceConnection;

/**
 * Stand-in for the Realtek vendor library: the vendor requests that RealtekFotaManager sends with
 * controlTransfer, and the register and flash helpers built on them. Requests without data return
 * 0 on success, as a zero-length control transfer does.
 */
public enum RtsVendorReq {
    READ_REGISTER(0xC0, 0x01),
    WRITE_REGISTER(0x40, 0x02),
    DEV_STATUS(0xC0, 0x03),
    RESET_TO_UPDATE_FW(0x40, 0x04),
    SPI_SF_WRITE_SR(0x40, 0x05),
    SPI_SF_READ_SR(0xC0, 0x06),
    SPI_SF_ERASE_CHIP(0x40, 0x07),
    SPI_SF_WRITE(0x40, 0x08),
    SPI_SF_READ(0xC0, 0x09),
    RESET_TO_ROM(0x40, 0x0A);

    private static final int TIMEOUT = 1000;

    /** The vendor and product ids that may be flashed. */
    public static final int[][] deviceIds = {{0x0bda, 0x4042}, {0x04e8, 41057}};

    public static int versionCode;

    public final int requestType;
    public final int request;

    RtsVendorReq(int requestType, int request) {
        this.requestType = requestType;
        this.request = request;
    }

    /** Nonzero on success. */
    public static int readRegister(UsbDeviceConnection connection, int address, byte[] buffer) {
        return Math.max(0, connection.controlTransfer(READ_REGISTER.requestType, READ_REGISTER.request,
                address, 0, buffer, buffer.length, TIMEOUT));
    }

    /** Nonzero on success. */
    public static int writeRegister(UsbDeviceConnection connection, int address, byte[] buffer) {
        return Math.max(0, connection.controlTransfer(WRITE_REGISTER.requestType, WRITE_REGISTER.request,
                address, 0, buffer, buffer.length, TIMEOUT));
    }

    /** The number of bytes written, &gt; 0 on success. */
    public static int writeFlash(UsbDeviceConnection connection, int address, byte[] data) {
        return connection.controlTransfer(SPI_SF_WRITE.requestType, SPI_SF_WRITE.request,
                address >> 16 & 0xf, address & 0xffff, data, data.length, TIMEOUT);
    }
}
