/*
 * Holds a category's id, title and cover; there is no behaviour.
 */
package com.ximalaya.subting.android.model.category;

/**
 * 分类
 */
public class Category {
	public int category_id;
	public String title;
	public String cover;
}
