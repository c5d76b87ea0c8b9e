// Stand-in for the host platform's time service: the current time.
package kd.bos.service;

import java.util.Date;

public class TimeService {
    public Date now() {
        return new Date();
    }
}
