/*
 * FindClientInDatabase always returns null, and the other three methods have empty bodies.
 */
package com.sm.trackit;

public class ClientManager {

	public Customer FindClientInDatabase()
	{
		return null;
		
	}
	
	public void NewClientFromGeo(MapGeoPoint geopoint)
	{
		
	}
	
	public void UpdateOnlineClientData()
	{
		
	}
	
	public void InitClientData()
	{
		return;
	}
	
}
