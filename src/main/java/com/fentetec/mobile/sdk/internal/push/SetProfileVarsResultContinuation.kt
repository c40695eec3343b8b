package com.fentetec.mobile.sdk.internal.push
