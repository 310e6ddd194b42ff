/*
 * Event carrying the joined Group, which is set once through the constructor.
 */
package com.obletec.cmlearning.event;

import com.obletec.cmlearning.bean.Group;

/**
 * 加入圈子Event
 */
public class JoinGroupEvent {
    private Group group;

    public JoinGroupEvent(Group group) {
        this.group = group;
    }
}
