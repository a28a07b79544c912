/*
 * Wraps a single list of Category entries; there is no behaviour.
 */
package com.ximalaya.subting.android.model.category;

import java.util.List;

/**
 * 分类列表
 */
public class CategoryModel {
	public List<Category> list;
}
