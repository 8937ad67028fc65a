package jalvazo.project.property.qe;

/**
 * The bands whose wave functions a QE project holds.
 */
public class QEProjectVolume3DWfcStatus {

    private int bandMin;

    private int bandMax;

    public QEProjectVolume3DWfcStatus(int bandMin, int bandMax) {
        this.bandMin = bandMin;
        this.bandMax = bandMax;
    }

    /**
     * @return a new array {lowest band, highest band}
     */
    public int[] getBandRange() {
        return new int[] { this.bandMin, this.bandMax };
    }
}
