package com.example.app.sql.bean;

import lombok.Data;

/**
 * [tblMember]表: 会员
 */
@Data
public class TblMember {
    /** PK */
    private String id;
    /** 邮箱 */
    private String email;
    /** 手机号 */
    private String mobile;
    /** 性别 */
    private Integer gender;
    /** 生日 */
    private String birthday;
}
