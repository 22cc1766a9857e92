/*
 * Keeps S7 engines in a static concurrent map keyed by S7Info name; get with no argument looks up
 * the engine named carousel.
 */
package com.velreto.rcs.equipment.s7;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S7EngineManager {
	
	private static final Logger log = LoggerFactory.getLogger(S7EngineManager.class);
	
	private static final String DEFAULT = "carousel";
	
	public static Map<String,S7Engine> engines = new ConcurrentHashMap<>();
	
	public static S7Engine create(DefaultS7Engine.S7Info s7Info) {
		String name = s7Info.getName();
		
		// Double-checked under a class lock so one name gets one engine; a later create with that
		// name returns it, ignores the new S7Info and does not start it.
		if(engines.get(name) == null) {
		   synchronized (DefaultS7Engine.class) {
		   	if(engines.get(name) == null) {
			   engines.put(name, new DefaultS7Engine(s7Info));
			   log.info("instance of S7Engine created by classloader: " + engines.get(name).getClass().getClassLoader().getClass());
			}
		}
	  }	
		
	  return engines.get(name);
	}
	
	public static S7Engine get(String name) {
	  return engines.get(name);
	}
	
	public static S7Engine get(){
	  return get(DEFAULT);
    }
}
