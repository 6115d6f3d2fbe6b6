/*
 * Holds one immutable menu line: an id, the item text, the course label and the serving-place
 * text. getMenuItem strips every semicolon from the stored text. equals and hashCode ignore
 * menuId, so MenuService's duplicate check treats lines with equal texts but different ids as the
 * same.
 */
package cz.tortalin.zw.icant.db;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class MenuDto {

    private final Long menuId;

    private final String menuItem;

    private final String dish;

    private final String servery;

    public MenuDto(Long menuId, String menuItem, String dish, String servery) {
        this.menuId = menuId;
        this.menuItem = menuItem;
        this.dish = dish;
        this.servery = servery;
    }

    public Long getMenuId() {
        return menuId;
    }

    public String getMenuItem() {
        return StringUtils.remove(menuItem, ';');
    }

    public String getDish() {
        return dish;
    }

    public String getServery() {
        return servery;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MenuDto menuDto = (MenuDto) o;
        // Compares the raw menuItem, so "a;b" and "ab" are unequal even though getMenuItem returns
        // "ab" for both.
        return Objects.equals(menuItem, menuDto.menuItem) && Objects.equals(dish, menuDto.dish) && Objects.equals(servery, menuDto.servery);
    }

    @Override
    public int hashCode() {
        return Objects.hash(menuItem, dish, servery);
    }
}
