package selsavo.hydrago_s;

/**
 * One location zone of the sample screen's zone spinner. The spinner's adapter shows toString(),
 * so that gives the name.
 */
public class ZoneLocation {

    private String name;

    ZoneLocation(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
