/*
 * Abstract AutoBehavior subtype that adds a helper for finding a port in a list by its code.
 */
package com.valdarex.tempo.mine.operator.impl;

import com.valdarex.tempo.mine.operator.ControlPort;
import com.valdarex.tempo.mine.operator.Port;

import java.util.List;

public abstract class ControlBehavior extends AutoBehavior {

    private static final long serialVersionUID = 7027434049682809500L;

    /**
     * Linear search that returns the first port whose scode equals portCode, or null when ports is
     * null or nothing matches; each port visited is cast to ControlPort, so the list must hold
     * only control ports.
     */
    public Port extractPortObjByCode(String portCode, List<Port> ports) {
        Port result = null;
        if (ports != null) {
            for (Port port : ports) {
                ControlPort strPort = (ControlPort) port;
                if (portCode.equals(strPort.getScode())) {
                    result = port;
                    break;
                }
            }
        }
        return result;
    }

}
