// Stand-in for the job scheduling library's job (the real library is not to be had here).
// It is also the parameters object handed to the job service. Built by m.a:
// a(Class) = service, a(String) = tag, b(boolean) = recurring, a(x) = trigger,
// a(int[]) = constraints, j() = build.
package com.firebase.jobdispatcher;

import java.util.Arrays;

public class m implements q {

    final Class<? extends r> service;
    final String tag;
    final boolean recurring;
    final x trigger;
    final int[] constraints;

    private m(a builder) {
        service = builder.service;
        tag = builder.tag;
        recurring = builder.recurring;
        trigger = builder.trigger;
        constraints = builder.constraints;
    }

    @Override
    public String toString() {
        return "Job{tag=" + tag + ", service=" + service.getName() + ", recurring=" + recurring
                + ", window=" + trigger.windowStart + ".." + trigger.windowEnd + "s"
                + ", constraints=" + Arrays.toString(constraints) + "}";
    }

    public static class a {
        private Class<? extends r> service;
        private String tag;
        private boolean recurring;
        private x trigger = x.a(0, 0);
        private int[] constraints = new int[0];

        public a a(Class<? extends r> service) {
            this.service = service;
            return this;
        }

        public a a(String tag) {
            this.tag = tag;
            return this;
        }

        public a b(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public a a(x trigger) {
            this.trigger = trigger;
            return this;
        }

        public a a(int[] constraints) {
            this.constraints = constraints;
            return this;
        }

        public m j() {
            return new m(this);
        }
    }
}
