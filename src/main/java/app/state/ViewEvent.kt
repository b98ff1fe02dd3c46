package app.state

/** A one-shot event that a reducer sends to its screen. */
interface ViewEvent
