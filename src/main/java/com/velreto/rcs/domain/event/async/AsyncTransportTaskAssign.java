/*
 * Event message that assigns a transport task to a vehicle: the workstation, vehicle, RCS task id,
 * replenishment port coordinates, state and task domain.
 */
package com.velreto.rcs.domain.event.async;

import com.velreto.rcs.framework.message.AsyncEvent;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@ToString
public class AsyncTransportTaskAssign extends AsyncEvent {

	/**
	 * 执行本车运输任务的工作站号
	 */
	private String workstationNo;

	/**
	 * 运输车编码
	 */
	private String vehicleNo;

	/**
	 * RCS任务号
	 */
	private Long taskId;

	/**
	 * 补货口坐标X
	 */
	private Float axisX;
	/**
	 * 补货口坐标Y
	 */
	private Float axisY;

	private Integer state;
	/**
	 * 任务域
	 */
	private Integer type;
}
