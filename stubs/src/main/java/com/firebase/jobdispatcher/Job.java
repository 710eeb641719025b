// Stand-in for the job scheduling library's job (the real library is not to be had here).
// It is also the parameters object handed to the job service. Built by its Builder.
package com.firebase.jobdispatcher;

import java.util.Arrays;

public class Job implements JobParameters {

    final Class<? extends JobService> service;
    final String tag;
    final boolean recurring;
    final Trigger trigger;
    final int[] constraints;

    private Job(Builder builder) {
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

    public static class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private boolean recurring;
        private Trigger trigger = Trigger.executionWindow(0, 0);
        private int[] constraints = new int[0];

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = constraints;
            return this;
        }

        /**
         * Builds without checking anything, so a job with no service or tag is accepted; in the
         * library, build runs the job through its validator, which throws for such a job.
         */
        public Job build() {
            return new Job(this);
        }
    }
}
