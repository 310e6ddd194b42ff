/*
 * Event carrying the Group that was left, set through the constructor.
 */
package com.obletec.cmlearning.event;

import com.obletec.cmlearning.bean.Group;

public class QuitGroupEvent {

    private Group group;

    public QuitGroupEvent(Group group) {
        this.group = group;
    }
}
