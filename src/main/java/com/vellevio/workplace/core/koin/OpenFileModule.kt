/*
 * Declares a Koin module that provides one shared ContentUriRepositoryImpl, exposed as
 * ContentUriRepository, and a new OpenFileViewModel for each injection.
 */
package com.vellevio.workplace.core.koin

import com.vellevio.commons.openin.uri.ContentUriRepository
import com.vellevio.commons.openin.uri.ContentUriRepositoryImpl
import com.vellevio.workplace.core.openin.OpenFileViewModel
import org.koin.dsl.module

object OpenFileModule {

    val openWithModule = module {
        single {
            ContentUriRepositoryImpl(get()) as ContentUriRepository
        }

        factory {
            OpenFileViewModel(get(), get())
        }
    }
}
