package it.velrotix.frontier.design.api;

import it.velrotix.frontier.design.FrontierDesignDB;

/** Host stand-in: FrontierDatabase, the script-side wrapper of a design database, with only the members the plug-ins call. */
public class FrontierDatabase {
	private final FrontierDesignDB db;

	public FrontierDatabase(FrontierDesignDB db) {
		this.db = db;
	}

	public FrontierDesignDB getFrontierDesignDB() {
		return db;
	}
}
