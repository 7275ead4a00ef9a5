/*
 * Read-only holder for a category's id, its name and its rows of CompanyPojo; no code in the class
 * sets these fields, and only getters read them.
 */
package ar.com.raltarex.net.pojo;

import java.util.List;

public class CategoryPojo {

    private String id;

    private String name;

    private List<CompanyPojo> rows;

    /* ---------------- */
    /* Public methods */
    /* -------------- */

    public String getName() {
        return name;
    }

    public List<CompanyPojo> getRows() {
        return rows;
    }

    public String getId() {
        return id;
    }
}
