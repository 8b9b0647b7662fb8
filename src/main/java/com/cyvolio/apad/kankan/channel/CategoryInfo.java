/*
 * Holds one parsed category page: a sort-order block, a list of filters each with selectable
 * fields, and the query URL; CategoryInfoParser fills it and TabsInfo keeps one per category.
 */
package com.cyvolio.apad.kankan.channel;

import java.util.ArrayList;
import java.util.List;

public class CategoryInfo {
	
	/**
	 * The inner classes are non-static, so each instance is made through an outer object, as in
	 * mInfo.new Order() in the parser.
	 */
	public class Order {
		public class Field {
			public String _value;
			public String _text;
			public String _selected;
		}
		public List<Field> _field_list;
		public Order() {
			_field_list = new ArrayList<Field>();
		}
	}

	public class Filter {
		public class Field {
			public String _value;
			public String _text;
			public String _selected;
		}
		
		//过滤条件的显示文字，比如“分类”
		public String _category;
		//过滤条件的值
		public String _value;
		public List<Field> _field_list;
		
		
		public Filter() {
			_field_list = new ArrayList<Field>();
		}
	}

	
	//排序的标签与值 
	public Order mOrder;
	//过滤条件其里面String= 分类；地区；年代
	public List<Filter> mCategory;
	//名称
	public String mName;
	//基地址
	public String mBasicUrl;
	//路径
	public String mQueryUrl;
	
	public CategoryInfo() {
		mCategory = new ArrayList<Filter>();
	}
}
