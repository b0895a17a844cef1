// Stand-in for UsbSerial (not served by any registry): the type of the CDC-ACM driver; no such driver is included.
package com.felhr.usbserial;

/** Driver for CDC-ACM serial devices. */
public abstract class CDCSerialDevice extends UsbSerialDevice {
}
