package com.example.app.sql.bean;

import lombok.Data;

/**
 * 购物车监控日志查询条件
 */
@Data
public class MonitorLogDTO {
    /** 商品名称 */
    private String goodsName;
    /** 操作员 */
    private String operator;
    /** 开始时间 */
    private String startDate;
    /** 结束时间 */
    private String endDate;
    /** 页码 */
    private int pageNumber;
    /** 每页条数 */
    private int pageSize;
}
