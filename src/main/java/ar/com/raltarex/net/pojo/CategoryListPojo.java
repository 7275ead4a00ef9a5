/*
 * Holds a list of CategoryPojo and a list of CompanyPojo, read through getters; nothing in the
 * class assigns either field.
 */
package ar.com.raltarex.net.pojo;

import java.util.List;

public class CategoryListPojo {

    private List<CategoryPojo> categories;

    private List<CompanyPojo> companies;

    /* ---------------- */
    /* Public methods */
    /* -------------- */

    public List<CategoryPojo> getCategories() {
        return categories;
    }

    public List<CompanyPojo> getCompanies() {
        return companies;
    }
}
