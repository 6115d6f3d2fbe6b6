/*
 * Builds a web service client from a WSDL on the classpath, calls acknowledgeOperation for id 1,
 * and prints which of two messages fits the boolean result.
 */
package cz.zw.ips;

import java.net.URL;

public class Main {
	public static void main(String[] args) {
		// getResource returns null when this path is not on the classpath.
		URL url = Main.class.getClassLoader().getResource("wsdl/WebMethods.wsdl"); 
		long id = 1L;
		WebMethodsService service = new WebMethodsService(url);
		if (service.getWebMethods().acknowledgeOperation(id)) {
			System.out.println("Povedlo se spustit a provést operaci WS s id: " + id);
		} else {
			System.out.println("Nepovedlo se spustit a provést operaci WS s id: " + id);
		}
	}
}
