package app.state

/** Something a screen asks its reducer to do. */
interface ViewAction
