/*
 * Keeps the backend's members in a volatile in-memory list and in the tblMember table, and answers
 * paging and mobile searches from that list. initSendLoad fills both from the backend, or only the
 * list from the table when the fetch or parsing fails. Adding or editing posts the member to the
 * backend first, then stores what came back. Within this class the list is swapped for a new one,
 * not changed in place.
 */
package com.example.app.member;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.app.MainActivity;
import com.example.app.sql.AppDatabase;
import com.example.app.sql.bean.TblMember;
import com.example.app.utils.Params;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 会员: the backend's members, kept in the local table and in memory.
 */
public class MemberService {
    private static final MemberService INSTANCE = new MemberService();

    /** 会员列表 */
    public static volatile List<TblMember> memberListParam = new ArrayList<>();

    public static MemberService getInstance() {
        return INSTANCE;
    }

    /** 从后台拉取会员存表；后台不可用时读本地表 */
    public void initSendLoad(AppDatabase db) {
        // Built apart and assigned at the end, so readers never see a half-filled list.
        List<TblMember> list = new ArrayList<>();
        try {
            Map<String, String> rows = new LinkedHashMap<>();
            for (TblMember member : JSON.parseArray(Params.backend("/members", null), TblMember.class)) {
                rows.put(member.getId(), JSON.toJSONString(member));
                list.add(member);
            }
            // Runs after all parsing; with duplicate ids the table keeps the last JSON while the
            // list keeps each copy.
            db.replaceJsonRows("tblMember", rows);
        } catch (Exception e) {
            Params.logBean("initSendLoad：" + e.getMessage());
            // Members parsed before the failure are dropped, so the list then comes from the table
            // alone.
            list.clear();
            for (String jsonStr : db.jsonRows("tblMember")) {
                list.add(JSON.parseObject(jsonStr, TblMember.class));
            }
        }
        memberListParam = list;
    }

    public Map<String, Object> memberPage(int current, int pageSize) {
        List<TblMember> list = memberListParam;
        int total = list.size();
        // Pages start at 1: with 15 members and pageSize 10, page 2 gives start 10, end 15; page 3
        // gives start = end = 15, an empty page.
        int end = Math.min(current * pageSize, total);
        int start = Math.min((current - 1) * pageSize, end);
        Map<String, Object> map = new HashMap<>();
        map.put("records", list.subList(start, end));
        map.put("total", total);
        return map;
    }

    public List<TblMember> searchMember(String mobile) {
        // Substring match that skips members with no mobile; an empty query matches every member
        // that has one.
        return memberListParam.stream().filter(item -> item.getMobile() != null && item.getMobile().contains(mobile)).collect(Collectors.toList());
    }

    /** Sends the member to the backend, then keeps what it stored in the list and the table. */
    private TblMember save(String id, String email, String mobile, int gender, String birthday) {
        TblMember member = new TblMember();
        member.setId(id);
        member.setEmail(email);
        member.setMobile(mobile);
        member.setGender(gender);
        member.setBirthday(birthday);
        String stored = Params.backend("/members", JSON.toJSONString(member));
        TblMember saved = JSONObject.parseObject(stored, TblMember.class);
        // Copy, drop the entry with the saved id, append the saved one, then swap; an edited
        // member so moves to the end.
        List<TblMember> list = new ArrayList<>(memberListParam);
        list.removeIf(item -> item.getId().equals(saved.getId()));
        list.add(saved);
        memberListParam = list;
        MainActivity.dataBase.saveJsonRow("tblMember", saved.getId(), JSON.toJSONString(saved));
        return saved;
    }

    public String addMember(String email, String mobile, int gender, String birthday) {
        return JSON.toJSONString(save(null, email, mobile, gender, birthday));
    }

    public void editMember(String id, String email, String mobile, int gender, String birthday) {
        save(id, email, mobile, gender, birthday);
    }
}
