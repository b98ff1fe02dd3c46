package app.di

import org.koin.core.component.KoinComponent

/**
 * The library's views, adapters and sheets get their dependencies through the library's Koin
 * definitions (beaconModule).
 */
interface KoinScope : KoinComponent
