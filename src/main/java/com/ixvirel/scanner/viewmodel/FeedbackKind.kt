/*
 * Three feedback values held in ScannerUiState: none, match or mismatch.
 */
package com.ixvirel.scanner.viewmodel

enum class FeedbackKind { NONE, MATCH, MISMATCH }
