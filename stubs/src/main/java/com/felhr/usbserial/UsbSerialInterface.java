// Stand-in for UsbSerial (not served by any registry): the serial port operations and settings of a USB serial driver.
package com.felhr.usbserial;

/** A serial port on a USB device. */
public interface UsbSerialInterface {

    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 1;
    int PARITY_NONE = 0;
    int FLOW_CONTROL_OFF = 0;

    boolean open();

    void close();

    void write(byte[] buffer);

    /** Delivers received bytes to the callback; null stops delivery. */
    void read(UsbReadCallback callback);

    void setBaudRate(int baudRate);

    void setDataBits(int dataBits);

    void setStopBits(int stopBits);

    void setParity(int parity);

    void setFlowControl(int flowControl);

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
