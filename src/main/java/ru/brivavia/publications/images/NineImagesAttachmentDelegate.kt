package ru.brivavia.publications.images
