/*
 * Runs one S7 PLC link: start builds an S7ConnectionManager on a work thread and then schedules a
 * one-second read for each configured polling entry, while post writes a byte array into a data
 * block through a pooled writer connection. Polls and posts both go through the manager field,
 * which is set only inside start, so neither can succeed until start has finished connecting.
 */
package com.velreto.rcs.equipment.s7;

import cn.hutool.core.thread.ThreadFactoryBuilder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultS7Engine implements S7Engine {
	
	private static final Logger log = LoggerFactory.getLogger(DefaultS7Engine.class);
	
	private final ExecutorService workPool;
	private final ScheduledExecutorService pollingPool;
	private final S7Info s7Info;
	/**
	 * Volatile because it is written on a work-pool thread and read by polling and calling
	 * threads.
	 */
	private volatile S7ConnectionManager connectionManager;

	public DefaultS7Engine(S7Info s7Info) {
		this.s7Info = s7Info;
		// The queue is unbounded, so the pool stays at its 5 core threads and the maximum of 20 is
		// never used.
		this.workPool =  new ThreadPoolExecutor(5, 20, 60, TimeUnit.SECONDS, new LinkedBlockingDeque<>(),new ThreadFactoryBuilder().setNamePrefix("PROTOCOL-WORK-POOL").build());
		this.pollingPool = new ScheduledThreadPoolExecutor(2,new ThreadFactoryBuilder().setNamePrefix("PROTOCOL-POLLING-POOL").build());
	}
	
	@Override
	public void start() {
		// Runs off the caller's thread because building the manager connects every pooled link,
		// which keeps retrying until the PLC answers; polling is set up only after that, since
		// each poll takes its reader from the manager.
		workPool.submit(new Thread(() -> {
			try {
				this.connectionManager = new S7ConnectionManager(s7Info.getIp(), 0, 0, 6, 6);
				setupPolling();
			} catch (Exception e) {
				log.error("start failure! name:[{}]", s7Info.getName(), e);
			}
		}));
	}
	
	/**
	 * Returns false if the write fails twice or anything throws; a call made before start has set
	 * the manager throws inside the try and also ends as false.
	 */
	@Override
	public boolean post(Integer dbNo, Integer start, byte[] data) {
		boolean writeOk = false;
		try {
			S7ConnectionManager.S7Connection cw = connectionManager.takeCW();
			writeOk = cw.write(0x84,dbNo,start,data.length,data);
			connectionManager.putCW(cw);
			if(!writeOk) {
				log.error("post failure! name:[{}], dbNo:[{}], stat:[{}]",s7Info.getName(),dbNo,start);
			}
		} catch (Exception e) {
			log.error("post exception! name:[{}], dbNo:[{}], stat:[{}], exception:[{}]",s7Info.getName(),dbNo,start,e.getMessage());
		}
		return writeOk;
	}
	
	/**
	 * Connection settings for one engine; its name also keys the engine in S7EngineManager.
	 */
	public static class S7Info {
	   private String ip;
	   private String name;
	   private List<Polling> pollingList;
	   
	   @Data
	   public static class Polling {
		   private Integer dbNo;
		   private Integer start;
		   private Integer dataSize;
		   private String type;
	   }

	public String getIp() {
		return ip;
	}

	public String getName() {
		return name;
	}

	public List<Polling> getPollingList() {
		return pollingList;
	}

	public void setIp(final String ip) {
		this.ip = ip;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setPollingList(final List<Polling> pollingList) {
		this.pollingList = pollingList;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) return true;
		if (!(o instanceof DefaultS7Engine.S7Info)) return false;
		final DefaultS7Engine.S7Info other = (DefaultS7Engine.S7Info) o;
		if (!other.canEqual(this)) return false;
		final Object this$ip = this.getIp();
		final Object other$ip = other.getIp();
		if (this$ip == null ? other$ip != null : !this$ip.equals(other$ip)) return false;
		final Object this$name = this.getName();
		final Object other$name = other.getName();
		if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
		final Object this$pollingList = this.getPollingList();
		final Object other$pollingList = other.getPollingList();
		if (this$pollingList == null ? other$pollingList != null : !this$pollingList.equals(other$pollingList))
			return false;
		return true;
	}

	protected boolean canEqual(final Object other) {
		return other instanceof DefaultS7Engine.S7Info;
	}

	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final Object $ip = this.getIp();
		result = result * PRIME + ($ip == null ? 43 : $ip.hashCode());
		final Object $name = this.getName();
		result = result * PRIME + ($name == null ? 43 : $name.hashCode());
		final Object $pollingList = this.getPollingList();
		result = result * PRIME + ($pollingList == null ? 43 : $pollingList.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "DefaultS7Engine.S7Info(ip=" + this.getIp() + ", name=" + this.getName() + ", pollingList=" + this.getPollingList() + ")";
	}
	   
	  
   }
	
	 void setupPolling() {
		 
		 final Map<Integer,byte[]> receiveMap = new ConcurrentHashMap<>();
	     for(S7Info.Polling polling:s7Info.getPollingList()) {
	    	 
	    	 // Each dbNo gets one buffer, reused by every poll. Entries with the same dbNo share
	    	 // one buffer, sized by the largest of them.
	    	 receiveMap.merge(polling.getDbNo(), new byte[polling.getDataSize()], (a, b) -> a.length >= b.length ? a : b);
	    	 
	    	 // Every exception is caught inside the task because a fixed-rate task that throws is
	    	 // never run again; a run that overruns 1000 ms delays the next one instead of
	    	 // overlapping it.
	    	 pollingPool.scheduleAtFixedRate(new Thread(() -> {
	    		try {
	    			// Fetched on every run, so a task scheduled before a larger entry for the same
	    			// dbNo was merged picks up the larger buffer from then on; with entries of 10
	    			// and 20 bytes for dbNo 5, both end up reading into the 20-byte buffer.
	    			byte[] data = receiveMap.get(polling.getDbNo());
	    			// The manager holds a single index reader, so all polls queue on it one at a
	    			// time even with two pool threads.
	    			S7ConnectionManager.S7Connection ir = connectionManager.takeIR();
					boolean readIndexOk;
					try {
						readIndexOk = ir.read(0x84, polling.getDbNo(), polling.getStart(),polling.getDataSize(),data);
					} finally {
						// The reader goes back even when the read throws, or every later poll blocks.
						connectionManager.putIR(ir);
					}
	    			if(!readIndexOk) {
	    				log.error("reading index failure! name:[{}], dbNo:[{}]",s7Info.getName(),polling.getDbNo());
	    			}
	    		}catch(Exception e) {
	    			log.error("reading index failure! equipment:[{}], dbNo:[{}], message:[{}]",s7Info.getName(),polling.getDbNo(),e.getMessage(),e);
	    		}
	        }), 0,1000L,TimeUnit.MILLISECONDS);
	     }
	 }
}
