/*
 * Holds a poster list as plain strings: a total count and movie entries with id, title, url, score
 * and short intro.
 */
package com.cyvolio.apad.kankan.widget;

import java.util.ArrayList;
import java.util.List;

public class WidgetCategoryInfo {

	public BigPosterList mPosterList;

	public class BigPosterList {

		public String totalCount;

		public List<BigPosterMovieInfo> movieInfoList = new ArrayList<BigPosterMovieInfo>();

		public class BigPosterMovieInfo {

			public String movieID;

			public String title;

			public String url;

			public String score;

			public String shortIntro;

		}
	}

}
