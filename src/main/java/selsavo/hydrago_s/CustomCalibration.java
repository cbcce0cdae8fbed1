/*
 * Holds a named calibration with six coefficients A to F, a deletable flag, a formula number and a
 * uuid string. New instances start deletable, with formula number 3 and uuid "1". setUuid changes
 * the id that getCalibrationFunctionId reports. toString returns the name, so an ArrayAdapter of
 * these shows names.
 */
package selsavo.hydrago_s;

public class CustomCalibration {

    private String name;
    private Double A;
    private Double B;
    private Double C;
    private Double D;
    private Double E;
    private Double F;
    private Boolean deletable;
    private Integer formulaNumber;
    private String uuid;

    CustomCalibration(String name, Double a, Double b, Double c, Double d, Double e, Double f) {
        this.name = name;
        A = a;
        B = b;
        C = c;
        D = d;
        E = e;
        F = f;
        deletable = true;
        formulaNumber = 3;
        uuid = "1";
    }

    public Boolean getDeletable() {
        return deletable;
    }

    public void setDeletable(Boolean deletable) {
        this.deletable = deletable;
    }

    public void setUuid(String uuid) {
        System.out.println("setting uuid with " + uuid);
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    /**
     * Unboxes the Double field, so a null coefficient given to the constructor throws
     * NullPointerException here; the other coefficient getters behave the same way.
     */
    public double getA() {
        return A;
    }

    public double getB() {
        return B;
    }

    public double getC() {
        return C;
    }

    public double getD() {
        return D;
    }

    public double getE() {
        return E;
    }

    public double getF() {
        return F;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Maps uuid "1" to 1, "2" to 2 and any other string to 3. A null uuid throws, because equals
     * is called on it.
     */
    public int getCalibrationFunctionId() {
        if(uuid.equals("1")) return 1;
        else if(uuid.equals("2")) return 2;
        else return 3;
    }
}
