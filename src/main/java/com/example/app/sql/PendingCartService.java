/*
 * Holds held carts in memory only, in a CopyOnWriteArrayList so iteration sees a snapshot while
 * other threads add or remove.
 */
package com.example.app.sql;

import com.example.app.sql.bean.PendingCartVO;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 挂单 (held carts), kept while the till runs.
 */
public class PendingCartService {
    private static final PendingCartService INSTANCE = new PendingCartService();

    private final List<PendingCartVO> pendingCartVOList = new CopyOnWriteArrayList<>();

    public static PendingCartService getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<PendingCartVO> getPendingCartVOList() {
        return pendingCartVOList;
    }

    public void add(PendingCartVO pendingCartVO) {
        pendingCartVOList.add(pendingCartVO);
    }

    public void removeId(String id) {
        // Ids compare as text, so "7" removes the cart with id 7; each match is removed.
        pendingCartVOList.removeIf(item -> item.getId().toString().equals(id));
    }
}
