// Stand-in for the 1-Wire API's TemperatureContainer interface: a thermometer, in degrees C.
package com.dalsemi.onewire.container;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.OneWireIOException;

public interface TemperatureContainer extends OneWireSensor {
    int ALARM_LOW = 0;
    int ALARM_HIGH = 1;

    boolean hasTemperatureAlarms();

    boolean hasSelectableTemperatureResolution();

    double[] getTemperatureResolutions();

    double getTemperatureAlarmResolution() throws OneWireException;

    double getMaxTemperature();

    double getMinTemperature();

    void doTemperatureConvert(byte[] state) throws OneWireIOException, OneWireException;

    double getTemperature(byte[] state) throws OneWireIOException;

    double getTemperatureAlarm(int alarmType, byte[] state) throws OneWireException;

    double getTemperatureResolution(byte[] state);

    /**
     * Unlike the real interface, this one has no setTemperatureAlarm.
     */
    void setTemperatureResolution(double resolution, byte[] state) throws OneWireException;
}
