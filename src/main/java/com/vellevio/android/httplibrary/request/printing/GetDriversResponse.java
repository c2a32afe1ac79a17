/*
 * Holds the driver catalog the server returns: fromJson parses a JSON text into a PrinterModel
 * with the shared JsonUtils mapper and wraps it, and there is no setter to replace it afterwards.
 */
package com.vellevio.android.httplibrary.request.printing;

import java.io.IOException;

import com.vellevio.android.httplibrary.json.JsonUtils;

public class GetDriversResponse {

    private PrinterModel printerModel;

    
    public GetDriversResponse(PrinterModel printerModel) {
    	this.printerModel = printerModel;
    } 
    
    /**
     * 
     * GETTERS
     * 
     */
    public PrinterModel getPrinterModel() {
    	return printerModel;
    }
    
    /**
     * 
     * JSON PARSING UTILS 
     * 
     */
    public static GetDriversResponse fromJson(String printerJsonModel) throws IOException {
    	// Malformed JSON throws an IOException subclass.
    	PrinterModel printerModel = JsonUtils.getMapper().readValue(printerJsonModel, PrinterModel.class);
    	GetDriversResponse response = new GetDriversResponse(printerModel);
		return response;
    }
 
}
