/*
 * Two step values; ScannerUiState starts at FIRST by default.
 */
package com.ixvirel.scanner.viewmodel

enum class ScanStep { FIRST, SECOND }
