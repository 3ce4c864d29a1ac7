package com.melveza.urdushayari;

/**
 * The detail screen for records of the blog categories (321 and 1122); shows a record as
 * kalmadetail does.
 */
public class BlogDetailActivity extends kalmadetail {
}
