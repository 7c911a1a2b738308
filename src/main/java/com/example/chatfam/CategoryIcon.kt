/*
 * The ten categories, in declaration order, used to group emoji for picking.
 */
package com.example.chatfam

enum class CategoryIcon { Recent, Faces, People, Professions, Animals, Food, Travel, Objects, Symbols, Flags }
