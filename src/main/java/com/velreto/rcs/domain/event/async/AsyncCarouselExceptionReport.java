/*
 * Carries a carousel exception report as an asynchronous event with vehicleNo, taskId, type,
 * barcode, cameraNo, logicNo and workstationNo. A caller gets a builder from builder(), sets any
 * subset of these by chaining, and calls build(). build() runs the protected constructor, which
 * lets AsyncEvent take its own fields and then copies the seven builder fields onto the event.
 * Fields never set stay null, and the public setters let a holder change any of them after
 * building.
 */
package com.velreto.rcs.domain.event.async;

import com.velreto.rcs.framework.message.AsyncEvent;

public class AsyncCarouselExceptionReport extends AsyncEvent {

    private String vehicleNo;
    private Long taskId;
    /**
     * A boxed Integer code whose values are not defined here; null means neither the builder nor
     * setType supplied one.
     */
    private Integer type;
    private String barcode;
    private Integer cameraNo;
    private String logicNo;
    private String workstationNo;

    /**
     * super(b) must run first so AsyncEvent reads its fields from the same builder; each field is
     * then copied as a reference, for example builder().taskId(42L).build() gives getTaskId() 42
     * and getBarcode() null.
     */
    protected AsyncCarouselExceptionReport(final AsyncCarouselExceptionReportBuilder<?, ?> b) {
        super(b);
        this.vehicleNo = b.vehicleNo;
        this.taskId = b.taskId;
        this.type = b.type;
        this.barcode = b.barcode;
        this.cameraNo = b.cameraNo;
        this.logicNo = b.logicNo;
        this.workstationNo = b.workstationNo;
    }

    public static AsyncCarouselExceptionReportBuilder<?, ?> builder() {
        return new AsyncCarouselExceptionReportBuilderImpl();
    }

    public String getVehicleNo() {
        return this.vehicleNo;
    }

    public Long getTaskId() {
        return this.taskId;
    }

    public Integer getType() {
        return this.type;
    }

    public String getBarcode() {
        return this.barcode;
    }

    public Integer getCameraNo() {
        return this.cameraNo;
    }

    public String getLogicNo() {
        return this.logicNo;
    }

    public String getWorkstationNo() {
        return this.workstationNo;
    }

    public void setVehicleNo(final String vehicleNo) {
        this.vehicleNo = vehicleNo;
    }

    public void setTaskId(final Long taskId) {
        this.taskId = taskId;
    }

    public void setType(final Integer type) {
        this.type = type;
    }

    public void setBarcode(final String barcode) {
        this.barcode = barcode;
    }

    public void setCameraNo(final Integer cameraNo) {
        this.cameraNo = cameraNo;
    }

    public void setLogicNo(final String logicNo) {
        this.logicNo = logicNo;
    }

    public void setWorkstationNo(final String workstationNo) {
        this.workstationNo = workstationNo;
    }

    public AsyncCarouselExceptionReport() {
    }

    /**
     * The only concrete builder: self() returns this typed as the exact builder class, and build()
     * passes it to the protected constructor.
     */
    private static final class AsyncCarouselExceptionReportBuilderImpl extends AsyncCarouselExceptionReportBuilder<AsyncCarouselExceptionReport, AsyncCarouselExceptionReportBuilderImpl> {
        @Override
        protected AsyncCarouselExceptionReportBuilderImpl self() {
            return this;
        }

        @Override
        public AsyncCarouselExceptionReport build() {
            return new AsyncCarouselExceptionReport(this);
        }
    }

    /**
     * C is the event type produced and B the builder's own type, so every chained setter returns B
     * and a subclass builder keeps its own methods after calling one inherited from here or from
     * AsyncEventBuilder.
     */
    public static abstract class AsyncCarouselExceptionReportBuilder<C extends AsyncCarouselExceptionReport, B extends AsyncCarouselExceptionReportBuilder<C, B>> extends AsyncEvent.AsyncEventBuilder<C, B> {
        private String vehicleNo;
        private Long taskId;
        private Integer type;
        private String barcode;
        private Integer cameraNo;
        private String logicNo;
        private String workstationNo;

        /**
         * Each setter stores its argument, null included, and returns self() for chaining; calling
         * the same setter twice keeps the last value.
         */
        public B vehicleNo(final String vehicleNo) {
            this.vehicleNo = vehicleNo;
            return self();
        }

        public B taskId(final Long taskId) {
            this.taskId = taskId;
            return self();
        }

        public B type(final Integer type) {
            this.type = type;
            return self();
        }

        public B barcode(final String barcode) {
            this.barcode = barcode;
            return self();
        }

        public B cameraNo(final Integer cameraNo) {
            this.cameraNo = cameraNo;
            return self();
        }

        public B logicNo(final String logicNo) {
            this.logicNo = logicNo;
            return self();
        }

        public B workstationNo(final String workstationNo) {
            this.workstationNo = workstationNo;
            return self();
        }

        protected abstract B self();

        public abstract C build();

        @Override
        public String toString() {
            // Prints the parent builder's text through super.toString() before the seven fields.
            return "AsyncCarouselExceptionReport.AsyncCarouselExceptionReportBuilder(super=" + super.toString() + ", vehicleNo=" + this.vehicleNo + ", taskId=" + this.taskId + ", type=" + this.type + ", barcode=" + this.barcode + ", cameraNo=" + this.cameraNo + ", logicNo=" + this.logicNo + ", workstationNo=" + this.workstationNo + ")";
        }
    }
}
