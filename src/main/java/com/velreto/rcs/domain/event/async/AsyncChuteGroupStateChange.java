/*
 * Reports a chute group's alarm state as an asynchronous event holding chuteGroupNo and an alarm
 * flag. It is built through builder(), chained setters and build(). build() copies both values
 * onto the event after AsyncEvent takes its own fields. The public setters let a holder change
 * them afterward.
 */
package com.velreto.rcs.domain.event.async;

import com.velreto.rcs.framework.message.AsyncEvent;

public class AsyncChuteGroupStateChange extends AsyncEvent {

    private String chuteGroupNo;
    /**
     * A boxed Boolean with three states: true, false, or null when neither the builder nor
     * setAlarm set it.
     */
    private Boolean alarm;

    /**
     * For example builder().chuteGroupNo("G1").alarm(true).build() yields getChuteGroupNo() "G1"
     * and getAlarm() true; leaving out alarm(...) yields null.
     */
    protected AsyncChuteGroupStateChange(final AsyncChuteGroupStateChangeBuilder<?, ?> b) {
        super(b);
        this.chuteGroupNo = b.chuteGroupNo;
        this.alarm = b.alarm;
    }

    public static AsyncChuteGroupStateChangeBuilder<?, ?> builder() {
        return new AsyncChuteGroupStateChangeBuilderImpl();
    }

    public String getChuteGroupNo() {
        return this.chuteGroupNo;
    }

    public Boolean getAlarm() {
        return this.alarm;
    }

    public void setChuteGroupNo(final String chuteGroupNo) {
        this.chuteGroupNo = chuteGroupNo;
    }

    public void setAlarm(final Boolean alarm) {
        this.alarm = alarm;
    }

    public AsyncChuteGroupStateChange() {
    }

    private static final class AsyncChuteGroupStateChangeBuilderImpl extends AsyncChuteGroupStateChangeBuilder<AsyncChuteGroupStateChange, AsyncChuteGroupStateChangeBuilderImpl> {
        @Override
        protected AsyncChuteGroupStateChangeBuilderImpl self() {
            return this;
        }

        @Override
        public AsyncChuteGroupStateChange build() {
            return new AsyncChuteGroupStateChange(this);
        }
    }

    /**
     * C is the event built and B the concrete builder type; each setter stores its argument and
     * returns self() so calls chain.
     */
    public static abstract class AsyncChuteGroupStateChangeBuilder<C extends AsyncChuteGroupStateChange, B extends AsyncChuteGroupStateChangeBuilder<C, B>> extends AsyncEvent.AsyncEventBuilder<C, B> {
        private String chuteGroupNo;
        private Boolean alarm;

        public B chuteGroupNo(final String chuteGroupNo) {
            this.chuteGroupNo = chuteGroupNo;
            return self();
        }

        public B alarm(final Boolean alarm) {
            this.alarm = alarm;
            return self();
        }

        protected abstract B self();

        public abstract C build();

        @Override
        public String toString() {
            return "AsyncChuteGroupStateChange.AsyncChuteGroupStateChangeBuilder(super=" + super.toString() + ", chuteGroupNo=" + this.chuteGroupNo + ", alarm=" + this.alarm + ")";
        }
    }
}
