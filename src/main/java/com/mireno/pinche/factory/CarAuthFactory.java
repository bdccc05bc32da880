/*
 * Collects car brand, model, plate number and three image files into the inherited RequestParams
 * for create() to return. Each file setter catches FileNotFoundException and only prints it, so
 * none of them throws.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

public class CarAuthFactory extends BaseFactory {

	public void setCarBrand(String carBrand) {
		mRequestParams.put("car_brand", carBrand);
	}

	public void setCarType(String carType) {
		mRequestParams.put("car_mode", carType);
	}

	public void setCarNumber(String carNumber) {
		mRequestParams.put("car_num", carNumber);
	}

	public void setDrivePic(File driveFile) {
		// After a caught exception the method returns normally, and create() still returns the
		// same params object.
		try {
			mRequestParams.put("drivies_license", driveFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void setCarPic(File carFile) {
		try {
			mRequestParams.put("pic", carFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void setTravelPic(File travelFile) {
		try {
			mRequestParams.put("driving_license", travelFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public RequestParams create() {
		return mRequestParams;
	}
}
