package app.config

/** The config holds no beacon of its own. */
class ConfigInvalidException : Exception()
