/*
 * Copies request parameters into a map and turns its current and size entries into a MyBatis-Plus
 * page, defaulting to page 1 with 10 rows.
 */
package com.velreto.rcs.framework.web;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.HashMap;
import java.util.Map;

/**
 * 查询参数
 */
public class Query<T> extends HashMap<String, Object> {

    public static final String CURRENT = "current";

    public static final String SIZE = "size";

    public Query(Map<String, Object> params) {
        this.putAll(params);
    }

    public IPage<T> getPage() {
        long current = 1;
        long limit = 10;

        // 当前页码
        if (this.get(CURRENT) != null) {
            // Any value is read through toString, so the Integer 3 and the string "3" both give
            // page 3; non-numeric text throws NumberFormatException.
            current = Long.parseLong(this.get(CURRENT).toString());
        }
        // 每页条数
        if (this.get(SIZE) != null) {
            limit = Long.parseLong(this.get(SIZE).toString());
        }
        return new Page(current, limit);
    }

    public boolean notNull(String key) {
        if (!containsKey(key)) {
            return false;
        }
        Object value = this.get(key);
        // Blank text such as "  " counts as absent.
        return value != null && StrUtil.isNotBlank(value.toString());
    }
}
