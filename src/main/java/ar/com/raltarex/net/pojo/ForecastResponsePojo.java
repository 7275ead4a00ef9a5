/*
 * Wraps a forecast response: a status code in cod and the list of ForecastEntryPojo entries; both
 * are only read here, never set.
 */
package ar.com.raltarex.net.pojo;

import java.util.List;

/**
 * This represents a forecast response
 */
public class ForecastResponsePojo {

    private int cod;

    private List<ForecastEntryPojo> list;

    /* ---------------- */
    /* Public methods */
    /* -------------- */

    public int getCod() {
        return cod;
    }

    public List<ForecastEntryPojo> getList() {
        return list;
    }
}
