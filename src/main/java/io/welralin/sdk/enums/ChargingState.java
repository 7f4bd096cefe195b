/*
 * Pairs each charging state with a display name and a numeric code normalised by the constructor.
 */
package io.welralin.sdk.enums;

public enum ChargingState {
    NOT_CHARGING("Not Charging", 0x00),
    CHARGING("Charging", 0x01),
    CHARGING_COMPLETED("Charging Completed", 0x02),
    ERROR("Error", -1);

    private String chargingStateName;
    private int chargingState;

    private ChargingState(String chargingStateName, int nrfChargingState) {
        this.chargingStateName = chargingStateName;
        // Maps 0x02 and 0x03 both to 2, and any unlisted code to -1. The declared constants pass
        // 0, 1, 2 and -1, so each one stores its own argument.
        switch (nrfChargingState) {
            case 0x00:
                chargingState = 0;
                break;
            case 0x01:
                chargingState = 1;
                break;
            case 0x02:
            case 0x03:
                chargingState = 2;
                break;
            default:
                chargingState = -1;
                break;
        }
    }

    public String getChargingStateName() {
        return chargingStateName;
    }

    public int getChargingState() {
        return chargingState;
    }
}
