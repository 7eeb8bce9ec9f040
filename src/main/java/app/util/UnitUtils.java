package app.util;

public class UnitUtils {
    public static float centimetersToMeters(float cm){
        // 250 cm gives 2.5 m.
        return cm/100;
    }
    public static float metersPerSecondToKmh(float ms){
        return ms * 1000 /3600;
    }
}
