/*
 * Carries a chute photoelectric reading as an asynchronous event holding chuteNo and an integer
 * status. It is built via builder(), chained chuteNo and status calls, and build(). build() copies
 * both values after AsyncEvent takes its own fields. The no-arg constructor plus the setters is
 * the other way to make one.
 */
package com.velreto.rcs.domain.event.async;

import com.velreto.rcs.framework.message.AsyncEvent;

public class AsyncChutePhotoelectric extends AsyncEvent {

    private String chuteNo;
    /**
     * An Integer code whose values are not defined here; null means it was never set.
     */
    private Integer status;

    /**
     * For example builder().chuteNo("C7").status(1).build() gives getChuteNo() "C7" and
     * getStatus() 1; fields not set stay null.
     */
    protected AsyncChutePhotoelectric(final AsyncChutePhotoelectricBuilder<?, ?> b) {
        super(b);
        this.chuteNo = b.chuteNo;
        this.status = b.status;
    }

    public static AsyncChutePhotoelectricBuilder<?, ?> builder() {
        return new AsyncChutePhotoelectricBuilderImpl();
    }

    public String getChuteNo() {
        return this.chuteNo;
    }

    public Integer getStatus() {
        return this.status;
    }

    public void setChuteNo(final String chuteNo) {
        this.chuteNo = chuteNo;
    }

    public void setStatus(final Integer status) {
        this.status = status;
    }

    public AsyncChutePhotoelectric() {
    }

    @Override
    public String toString() {
        // Reads through the getters and leaves out AsyncEvent's fields.
        return "AsyncChutePhotoelectric(chuteNo=" + this.getChuteNo() + ", status=" + this.getStatus() + ")";
    }

    private static final class AsyncChutePhotoelectricBuilderImpl extends AsyncChutePhotoelectricBuilder<AsyncChutePhotoelectric, AsyncChutePhotoelectricBuilderImpl> {
        @Override
        protected AsyncChutePhotoelectricBuilderImpl self() {
            return this;
        }

        @Override
        public AsyncChutePhotoelectric build() {
            return new AsyncChutePhotoelectric(this);
        }
    }

    /**
     * B is the concrete builder type, so chuteNo(...) and status(...) return it and chain; build()
     * on the single implementation calls the protected constructor.
     */
    public static abstract class AsyncChutePhotoelectricBuilder<C extends AsyncChutePhotoelectric, B extends AsyncChutePhotoelectricBuilder<C, B>> extends AsyncEvent.AsyncEventBuilder<C, B> {
        private String chuteNo;
        private Integer status;

        public B chuteNo(final String chuteNo) {
            this.chuteNo = chuteNo;
            return self();
        }

        public B status(final Integer status) {
            this.status = status;
            return self();
        }

        protected abstract B self();

        public abstract C build();

        @Override
        public String toString() {
            return "AsyncChutePhotoelectric.AsyncChutePhotoelectricBuilder(super=" + super.toString() + ", chuteNo=" + this.chuteNo + ", status=" + this.status + ")";
        }
    }
}
