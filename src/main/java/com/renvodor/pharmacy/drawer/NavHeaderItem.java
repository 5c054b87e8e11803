package com.renvodor.pharmacy.drawer;

/**
 * Marks the header in the drawer list; NavAdapter recognises it by class and fills the header from
 * application data.
 */
public class NavHeaderItem {
    private boolean enabled;
    private String name;
    private String email;
    public NavHeaderItem(){}
    public NavHeaderItem(String name, String email){
        this.enabled = enabled;
        this.name = name;
        this.email = email;
    }
}
