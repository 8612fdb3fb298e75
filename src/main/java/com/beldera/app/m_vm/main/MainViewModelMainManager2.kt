package com.beldera.app.m_vm.main

/**
 * Extension properties have no backing field, so this one top-level lazy is shared: every
 * MainViewModel gets the same MainManager, created on first access.
 */
val MainViewModel.mainManager: MainManager by lazy { MainManager() }
