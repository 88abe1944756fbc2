// Stand-in for the 1-Wire API's thermometer containers (OneWireContainer10, 22 and 28), all
// three modelled on the DS18B20: range -55 to 125 degrees C, a resolution of 0.5, 0.25,
// 0.125 or 0.0625 (0.0625 at start), alarms low 10 and high 30. A conversion gives the
// temperature of the devices file, rounded down to the resolution.
// The state that readDevice returns: the temperature of the last conversion in 1/16 degrees
// (low byte, high byte), alarm high, alarm low, resolution index.
package com.dalsemi.onewire.container;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.adapter.OneWireIOException;

public class TemperatureDevice extends OneWireContainer implements TemperatureContainer {
    private static final double[] RESOLUTIONS = { 0.5, 0.25, 0.125, 0.0625 };

    private final double temperature;
    /** The device's scratchpad, as in the state. */
    private final byte[] scratchpad = { 0, 0, 30, 10, 3 };

    public TemperatureDevice(DSPortAdapter adapter, byte[] address, double temperature) {
        super(adapter, address);
        this.temperature = temperature;
    }

    public String getName() {
        switch (getAddress()[0]) {
            case 0x10: return "DS1920";
            case 0x22: return "DS1822";
            default: return "DS18B20";
        }
    }

    public String getAlternateNames() {
        return (getAddress()[0] == 0x10) ? "DS18S20" : "";
    }

    public String getDescription() {
        return "Digital thermometer (stand-in), -55 to 125 degrees C.";
    }

    public synchronized byte[] readDevice() throws OneWireIOException, OneWireException {
        return scratchpad.clone();
    }

    /**
     * Stores the alarms and the resolution of the state in the device.
     */
    public synchronized void writeDevice(byte[] state) throws OneWireIOException, OneWireException {
        System.arraycopy(state, 2, scratchpad, 2, 3);
    }

    public boolean hasTemperatureAlarms() {
        return true;
    }

    public boolean hasSelectableTemperatureResolution() {
        return true;
    }

    public double[] getTemperatureResolutions() {
        return RESOLUTIONS.clone();
    }

    public double getTemperatureAlarmResolution() throws OneWireException {
        return 1.0;
    }

    public double getMaxTemperature() {
        return 125.0;
    }

    public double getMinTemperature() {
        return -55.0;
    }

    /**
     * Converts at the device's resolution and puts the result in the device and the state.
     */
    public synchronized void doTemperatureConvert(byte[] state) throws OneWireIOException, OneWireException {
        // The result is always the fixed file value, not a measurement. For a file value of 21.3
        // at resolution index 1 (0.25), floor(340.8) is 340, and the mask clears (8 >> 1) - 1 = 3,
        // leaving 340, which reads back as 21.25; at index 0, 340 & ~7 is 336, which reads back as
        // 21.0.
        int raw = (int)Math.floor(temperature * 16) & ~((8 >> scratchpad[4]) - 1);
        scratchpad[0] = state[0] = (byte)raw;
        scratchpad[1] = state[1] = (byte)(raw >> 8);
    }

    public double getTemperature(byte[] state) throws OneWireIOException {
        // In this stub all three families share this 1/16-degree state format, while the real
        // family 10 container reads its own scratchpad layout.
        return (short)((state[1] << 8) | (state[0] & 0xFF)) / 16.0;
    }

    public double getTemperatureAlarm(int alarmType, byte[] state) throws OneWireException {
        return state[(alarmType == ALARM_HIGH) ? 2 : 3];
    }

    public double getTemperatureResolution(byte[] state) {
        return RESOLUTIONS[state[4]];
    }

    public void setTemperatureResolution(double resolution, byte[] state) throws OneWireException {
        for (int i = 0; i < RESOLUTIONS.length; i++) {
            if (RESOLUTIONS[i] == resolution) {
                state[4] = (byte)i;
                return;
            }
        }
        throw new OneWireException("Unsupported resolution " + resolution);
    }
}
