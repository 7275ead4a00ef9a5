/*
 * Wraps a CategoryPojo as an expandable group of companies for the expandable RecyclerView
 * library, and keeps the category id next to the group title and the company rows.
 */
package ar.com.raltarex.net.pojo;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

public class EntityCategory extends ExpandableGroup<CompanyPojo> {

    public static EntityCategory FromPojo(CategoryPojo pojo) {
        return new EntityCategory(pojo.getId(), pojo.getName(), pojo.getRows());
    }


    private final String categoryId;

    public EntityCategory(String categoryId, String title, List<CompanyPojo> items) {
        super(title, items);
        this.categoryId = categoryId;
    }

    public String getCategoryId() {
        return categoryId;
    }
}
