package com.soltador.app.common.model;

import com.soltador.ui.model.PairKey;

/** One fuel price of a station: fuel = PairKey.of(title, "fuel"), days = its age. */
public class Attachment {
	public PairKey fuel;
	public String price;
	public String days;
}
