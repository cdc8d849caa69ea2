package com.brilaro.PhotoMemes.model;

class SingleMonthModel$1 implements Runnable {
	final SingleMonthModel model;

	SingleMonthModel$1(SingleMonthModel model) {
		this.model = model;
	}

	@Override
	public void run() {
		// Calls finish(true) on the model.
		model.finish(true);
	}
}
